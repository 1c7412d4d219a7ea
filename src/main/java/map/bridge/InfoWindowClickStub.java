/*
 * Receiving side of InfoWindowClickListener: code 1 carries a marker binder, which is wrapped
 * through ConfirmDialogStub.asInterface and passed to onInfoWindowClick.
 */
package map.bridge;

import android.os.Parcel;

import internal.BinderStub;
import internal.ConfirmDialogStub;

public abstract class InfoWindowClickStub
  extends BinderStub
  implements InfoWindowClickListener
{
  public InfoWindowClickStub()
  {
    super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int parcel3)
  {
    // Any code but 1 returns false and leaves the reply empty.
    if (i != 1)
      return false;
    onInfoWindowClick(ConfirmDialogStub.asInterface(parcel.readStrongBinder()));
    parcel2.writeNoException();
    return true;
  }
}
