package unnamed;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A screen whose content view is the layout named by getLayoutId, set in onCreate so subclasses
 * can look their views up right after super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * This is called from BaseActivity.onCreate, before the subclass's own onCreate code runs.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
