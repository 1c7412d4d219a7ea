/*
 * Client side of CameraUpdateFactory over Binder. Each call writes its arguments into a parcel and
 * sends it with a fixed transaction code through transact. It then turns the strong binder in the
 * reply into an ObjectWrapper. No state is held beyond the binder handed to the constructor.
 */
package map.bridge;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import internal.BinderProxy;
import internal.TextValues;
import wrapper.ObjectWrapper;

public final class CameraUpdateFactoryProxy extends BinderProxy implements CameraUpdateFactory {
    CameraUpdateFactoryProxy(IBinder paramIBinder) {
        // The descriptor string names the remote interface this proxy speaks to.
        super(paramIBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final ObjectWrapper cameraPositionUpdate(CameraPosition position)
            throws RemoteException {
        Parcel localParcel = obtainParcel();
        TextValues.writeParcelable(localParcel, position);
        // Transaction code 7 must match the code the remote side assigns to this call; another
        // number would reach a different remote method.
        Parcel reply = transact(7, localParcel);
        ObjectWrapper localIObjectWrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The binder is read out before recycling, because a recycled parcel may already be
        // reused.
        reply.recycle();
        return localIObjectWrapper;
    }

    @Override
    public final ObjectWrapper latLngBoundsUpdate(LatLngBounds paramLatLngBounds, int paramInt)
            throws RemoteException {
        Parcel localParcel = obtainParcel();
        TextValues.writeParcelable(localParcel, paramLatLngBounds);
        // The int goes after the bounds because parcel fields are read back in the order they were
        // written.
        localParcel.writeInt(paramInt);
        Parcel reply = transact(10, localParcel);
        ObjectWrapper localIObjectWrapper = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return localIObjectWrapper;
    }
}
