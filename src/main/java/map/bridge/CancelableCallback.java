/*
 * Binder callback interface with two outcomes, finish and cancel.
 */
package map.bridge;

import android.os.IInterface;

public abstract interface CancelableCallback extends IInterface
{
  public abstract void onFinish();

  public abstract void onCancel();
}
