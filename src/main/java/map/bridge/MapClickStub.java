/*
 * Receiving side of MapClickListener: code 1 carries a LatLng parcelable, which is rebuilt with
 * LatLng.CREATOR and passed to onMapClick.
 */
package map.bridge;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import internal.BinderStub;
import internal.TextValues;

public abstract class MapClickStub
  extends BinderStub
  implements MapClickListener
{
  public MapClickStub()
  {
    super("com.google.android.gms.maps.internal.IOnMapClickListener");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int parcel3)
  {
    // Other codes are refused by returning false before any reply is written.
    if (i != 1)
      return false;
    onMapClick(TextValues.readParcelable(parcel, LatLng.CREATOR));
    parcel2.writeNoException();
    return true;
  }
}
