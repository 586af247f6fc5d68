package com.jalterex.globalidentity.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalterex.globalidentity.util.Model;

import java.util.List;

public class MessagesAdapter extends ArrayAdapter<Model.Message> {
	public MessagesAdapter(Context context, List<Model.Message> messages) {
		super(context, 0, messages);
	}
}
