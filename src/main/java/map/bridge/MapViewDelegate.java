/*
 * Binder interface for a map view. It creates the view and receives lifecycle events: create,
 * start, resume, pause, stop, destroy, view destruction, low memory and state saving. It supplies
 * the map asynchronously through getMapAsync with a MapReadyCallback.
 */
package map.bridge;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.maps.GoogleMapOptions;

import javax.annotation.Nullable;

import wrapper.ObjectWrapper;

public interface MapViewDelegate
  extends IInterface
{
  @RecentlyNonNull
  ObjectWrapper createView(@RecentlyNonNull ObjectWrapper paramObjectWrapper1, @RecentlyNonNull ObjectWrapper paramObjectWrapper2, @RecentlyNonNull Bundle paramBundle)
    throws RemoteException;

  void getMapAsync(MapReadyCallback callback) throws RemoteException;

  /**
   * The options argument is annotated nullable, while the wrapper and Bundle are not.
   */
  void initialize(@RecentlyNonNull ObjectWrapper paramObjectWrapper, @Nullable GoogleMapOptions paramGoogleMapOptions, @RecentlyNonNull Bundle paramBundle)
    throws RemoteException;

  void onCreate(@RecentlyNonNull Bundle paramBundle)
    throws RemoteException;

  void onDestroy()
    throws RemoteException;

  void onDestroyView()
    throws RemoteException;

  void onLowMemory()
    throws RemoteException;

  void onPause()
    throws RemoteException;

  void onResume()
    throws RemoteException;

  void onSaveInstanceState(@RecentlyNonNull Bundle paramBundle)
    throws RemoteException;

  void onStart()
    throws RemoteException;

  void onStop()
    throws RemoteException;
}
