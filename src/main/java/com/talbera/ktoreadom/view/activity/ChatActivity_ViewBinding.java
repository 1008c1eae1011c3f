/*
 * Fills and clears ChatActivity's six view fields: the message list, the emoji-capable text input,
 * the send and emoji buttons, and the typing-status container with its text. The one-argument
 * constructor searches the window's decor view, and unbind nulls every field and may run only
 * once.
 */
package com.talbera.ktoreadom.view.activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;
import com.rockerhieu.emojicon.EmojiconEditText;

public class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;

    public ChatActivity_ViewBinding(ChatActivity target) {
        // Uses the whole decor view as the root, so the activity's content view must be set before
        // this runs.
        this(target, target.getWindow().getDecorView());
    }

    public ChatActivity_ViewBinding(ChatActivity target, View source) {
        this.target = target;

        // Each lookup throws if its id is missing from the layout or has a different view type,
        // naming the field in the error.
        target.messageListLV = Utils.findRequiredViewAsType(source, R.id.messageListLV, "field 'messageListLV'", ExpandableListView.class);
        // The layout must declare an EmojiconEditText, or a subclass of it, under this id, or the
        // type check fails.
        target.messageET = Utils.findRequiredViewAsType(source, R.id.messageET, "field 'messageET'", EmojiconEditText.class);
        target.sendBTN = Utils.findRequiredViewAsType(source, R.id.sendBTN, "field 'sendBTN'", ImageButton.class);
        target.emojiBTN = Utils.findRequiredViewAsType(source, R.id.emojiBTN, "field 'emojiBTN'", ImageButton.class);
        target.writeStatusLL = Utils.findRequiredViewAsType(source, R.id.writeStatusLL, "field 'writeStatusLL'", LinearLayout.class);
        target.writeStatusTV = Utils.findRequiredViewAsType(source, R.id.writeStatusTV, "field 'writeStatusTV'", TextView.class);
    }

    @Override
    public void unbind() {
        ChatActivity target = this.target;
        // Calling unbind twice throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the fields so that the activity no longer holds references to its views.
        target.messageListLV = null;
        target.messageET = null;
        target.sendBTN = null;
        target.emojiBTN = null;
        target.writeStatusLL = null;
        target.writeStatusTV = null;
    }
}
