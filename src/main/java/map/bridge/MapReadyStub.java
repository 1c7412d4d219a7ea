/*
 * Receiving side of MapReadyCallback: code 1 carries a map binder, which is turned into a
 * MapDelegate and passed to onMapReady.
 */
package map.bridge;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import internal.BinderStub;

public abstract class MapReadyStub
  extends BinderStub
  implements MapReadyCallback
{
  public MapReadyStub()
  {
    super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
  }

  @Override
  protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int parcel3)
  {
    if (i != 1)
      return false;
    IBinder binder = parcel.readStrongBinder();
    MapDelegate mapDelegate;
    // A null binder gives onMapReady a null delegate rather than a proxy around nothing.
    if (binder == null)
      mapDelegate = null;
    else {
      // prefer the local implementation, otherwise talk to the remote one through a proxy
      IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
      // queryLocalInterface finds an object only when the binder lives in this process; otherwise,
      // or if that object is not a MapDelegate, calls go through MapDelegateProxy.
      mapDelegate = local instanceof MapDelegate ? (MapDelegate) local : new MapDelegateProxy(binder);
    }
    onMapReady(mapDelegate);
    parcel2.writeNoException();
    return true;
  }
}
