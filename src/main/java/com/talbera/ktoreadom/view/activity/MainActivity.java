package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.core.vkdialogs.DialogsObserver;
import com.talbera.ktoreadom.utils.view.BadgeView;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.fragment.GuestsFragment;
import com.talbera.ktoreadom.view.fragment.MessageFragment;
import com.talbera.ktoreadom.view.fragment.SearchNearFragment;
import com.vk.sdk.VKAccessToken;

import java.util.List;
import java.util.Map;

/**
 * Главный экран: разделы "Рядом", "Гости" и "Сообщения". Фрагменты создаются один раз
 * и только скрываются, поэтому их view не пересоздаются. Скрытые разделы не выходят из STARTED:
 * onResume раздела (например, проверка платной версии в "Гостях") идёт при каждом его показе.
 */
public class MainActivity extends BaseActivity {

    private Fragment[] sections;
    private BadgeView badgeView;
    private EditText searchET;
    private MessageFragment messageFragment;
    private boolean dialogsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppPreferences.setMyId(getApplicationContext(), VKAccessToken.currentToken().userId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        messageFragment = MessageFragment.newInstance();
        sections = new Fragment[]{SearchNearFragment.newInstance(), new GuestsFragment(), messageFragment};
        for (Fragment fragment : sections) {
            getSupportFragmentManager().beginTransaction().add(R.id.sectionFL, fragment).commitNow();
        }
        int[] tabs = {R.id.nearBTN, R.id.guestsBTN, R.id.messagesBTN};
        for (int i = 0; i < tabs.length; i++) {
            final int section = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(section);
                }
            });
        }
        showSection(0);

        searchET = (EditText) findViewById(R.id.searchET);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Поиск работает только по загруженному списку диалогов
                if (dialogsLoaded) messageFragment.filterByWord(s.toString());
            }
        });

        badgeView = (BadgeView) findViewById(R.id.badgeView);
        updateBadge();
        getDialogs().registerObserver(dialogsObserver);
        // Список, который Dialogs уже держит, фрагмент показал сразу
        dialogsLoaded = getDialogs().getListDialogs() != null && !getDialogs().getListDialogs().isEmpty();

        checkSubscribeGroup();
    }

    private void showSection(int section) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < sections.length; i++) {
            if (i == section) transaction.show(sections[i]).setMaxLifecycle(sections[i], Lifecycle.State.RESUMED);
            else transaction.hide(sections[i]).setMaxLifecycle(sections[i], Lifecycle.State.STARTED);
        }
        transaction.commitNow();
        findViewById(R.id.searchET).setVisibility(section == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    private final DialogsObserver dialogsObserver = new DialogsObserver() {
        @Override
        public void objectModified(List<Map<String, Object>> listDialog) {
            // MessageFragment подписан раньше и к этому моменту уже показал список
            dialogsLoaded = true;
            updateBadge();
        }
    };

    private void updateBadge() {
        int count = getDialogs().getCountUnreadDialogs();
        badgeView.setText(String.valueOf(count));
        badgeView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        menu.findItem(R.id.push).setChecked(AppPreferences.isPushEnable(getApplicationContext()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.push) {
            item.setChecked(!item.isChecked());
            AppPreferences.setPushEnable(getApplicationContext(), item.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        getDialogs().removeObserver(dialogsObserver);
        super.onDestroy();
    }
}
