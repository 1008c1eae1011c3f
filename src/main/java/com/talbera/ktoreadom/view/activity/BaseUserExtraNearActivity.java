package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;

public class BaseUserExtraNearActivity extends com.talbera.ktoreadom.view.activity.base.BaseUserNearActivity {

    public static final String USERS = "USERS";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These are set after super.onCreate, so code run inside it sees the default values. If
        // the USERS extra is missing, idList is null.
        super.onCreate(savedInstanceState);
        //Запрещает id листать влево и вправо
        isMainList = false;
        //Проставляем id листаемых страниц
        idList = getIntent().getStringArrayExtra(USERS);

    }
}
