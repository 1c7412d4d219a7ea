/*
 * Binder interface for building camera updates: one method takes a camera position, the other a
 * bounds plus an int. Each returns an ObjectWrapper handle, the same type that
 * MapDelegate.moveCamera and animateCamera accept.
 */
package map.bridge;

import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import wrapper.ObjectWrapper;

public abstract interface CameraUpdateFactory
  extends IInterface
{
  @RecentlyNonNull
  public abstract ObjectWrapper cameraPositionUpdate(@RecentlyNonNull CameraPosition paramCameraPosition)
    throws RemoteException;
  
  @RecentlyNonNull
  public abstract ObjectWrapper latLngBoundsUpdate(@RecentlyNonNull LatLngBounds paramLatLngBounds, int paramInt)
    throws RemoteException;
}
