/*
 * Binder callback interface for a click on an info window, with the marker passed as a
 * ConfirmDialog.
 */
package map.bridge;

import android.os.IInterface;

import internal.ConfirmDialog;

public abstract interface InfoWindowClickListener
  extends IInterface
{
  public abstract void onInfoWindowClick(ConfirmDialog marker);
}
