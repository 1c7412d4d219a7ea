/*
 * Binder interface for driving a live map. It adds markers and polylines and moves or animates the
 * camera with ObjectWrapper updates. It also reads and sets the map type, reads the traffic state,
 * switches the location layer, and registers listeners for clicks, long clicks, marker drags,
 * info-window clicks and points of interest. Every method declares RemoteException because calls
 * may cross a process boundary.
 */
package map.bridge;

import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import javax.annotation.Nullable;

import internal.ConfirmDialog;
import internal.PolylineDelegate;
import wrapper.ObjectWrapper;

public interface MapDelegate
  extends IInterface
{
  /**
   * The added marker comes back as a ConfirmDialog, the same type that the drag and info-window
   * listeners receive for markers.
   */
  ConfirmDialog addMarker(MarkerOptions paramMarkerOptions)
    throws RemoteException;

  PolylineDelegate addPolyline(PolylineOptions paramPolylineOptions)
    throws RemoteException;

  /**
   * The update is an ObjectWrapper of the kind CameraUpdateFactory returns; the callback is marked
   * nullable, so callers may omit it.
   */
  void animateCamera(ObjectWrapper paramIObjectWrapper, int ms, @Nullable CancelableCallback paramCancelableCallback)
    throws RemoteException;

  @RecentlyNonNull
  CameraPosition getCameraPosition()
    throws RemoteException;

  int getMapType()
    throws RemoteException;

  boolean isTrafficEnabled()
    throws RemoteException;

  void moveCamera(@RecentlyNonNull ObjectWrapper paramIObjectWrapper)
    throws RemoteException;

  void setInfoWindowAdapter(@RecentlyNonNull ObjectWrapper paramIObjectWrapper)
    throws RemoteException;

  void setMapType(int i)
    throws RemoteException;

  void setMyLocationEnabled(boolean paramBoolean)
    throws RemoteException;

  /**
   * Each listener setter accepts null, as its annotation marks.
   */
  void setOnInfoWindowClickListener(@Nullable InfoWindowClickListener paramInfoWindowClickListener)
    throws RemoteException;

  void setOnMapClickListener(@Nullable MapClickListener paramMapClickListener)
    throws RemoteException;

  void setOnMapLongClickListener(@Nullable MapLongClickListener paramMapLongClickListener)
    throws RemoteException;

  void setOnMarkerDragListener(@Nullable MarkerDragListener paramMarkerDragListener)
    throws RemoteException;

  void setOnPoiClickListener(@Nullable PoiClickListener paramPoiClickListener)
    throws RemoteException;
}
