/*
 * Screen opened from MainActivity for the "elitsy" deep-link type. It installs its own toolbar as
 * the action bar, serves that toolbar through ToolbarHost and offers a close menu item. The
 * toolbar is assigned in onCreate, so both ToolbarHost methods depend on onCreate having run.
 */
package ru.brarevel.library;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.eyescream.matthew.R;

public class TrebsActivity extends AppCompatActivity implements ToolbarHost {
    private Toolbar toolbar;

    @Override
    public void hideNavigationIcon() {
        // A null icon removes the navigation button from the toolbar.
        toolbar.setNavigationIcon(null);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trebs);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_trebs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close finishes the activity; super still receives every item, including close.
        if (item.getItemId() == R.id.action_close) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
