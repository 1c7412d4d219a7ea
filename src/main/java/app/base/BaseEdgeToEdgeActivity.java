/*
 * Makes activities draw edge to edge: onCreate stops the window fitting content inside the system
 * bars, and setContentView then pads the content root by the system bar insets so the layout stays
 * clear of them. Only the layout-resource overload of setContentView installs the listener.
 */
package app.base;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class BaseEdgeToEdgeActivity extends androidx.appcompat.app.AppCompatActivity {
    
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        androidx.core.graphics.Insets insets;
        insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returned unconsumed, so views below the content root still receive the insets.
        return windowInsets;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }
    
    @Override
    public void setContentView(final int layoutResourceID) {
        super.setContentView(layoutResourceID);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, windowInsets) -> applyWindowInsets(view, windowInsets));
    }
}
