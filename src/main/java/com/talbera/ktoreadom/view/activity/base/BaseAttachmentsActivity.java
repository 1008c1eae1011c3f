/*
 * Hosts an attachment picker. onCreate sets the shared layout, binds recyclerView and shows the
 * toolbar with an up arrow, and a subclass fills the list and reports the checked items through
 * getSelected. Pressing done sends them back to the caller with RESULT_OK, as a list extra under
 * ATTACHMENTS, and closes the screen.
 */
package com.talbera.ktoreadom.view.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Экран выбора вложений ВКонтакте: список в recyclerView, "Готово" возвращает выбранное
 * в ATTACHMENTS.
 */
public abstract class BaseAttachmentsActivity extends BaseActivity {

    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        // Binding has to come after setContentView, because the bound views exist only once the
        // layout is inflated.
        ButterKnife.bind(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeUpBack();
    }

    /**
     * Called only from the done handler, and only once an adapter is set; its result is copied
     * before it is sent.
     */
    protected abstract List<Map<String, Object>> getSelected();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Пока список не загружен, выбирать нечего
        if (item.getItemId() == R.id.done && recyclerView.getAdapter() != null) {
            // Copying into an ArrayList gives the extra a Serializable type, which the declared
            // List does not promise.
            setResult(RESULT_OK, new Intent().putExtra("ATTACHMENTS", (Serializable) new ArrayList<>(getSelected())));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
