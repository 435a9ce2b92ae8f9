package com.priberex.chat;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Renders chat messages. Each row is built from the layout id passed to the constructor.
 */
public class ChatAdapter extends ArrayAdapter<Message> {
    int id;
    List<Message> list = null;
    String name;
    Context context;

    public ChatAdapter(Context context, int textViewResourceId,
                       List<Message> objects, String name) {
        super(context, textViewResourceId, objects);
        this.list = objects;
        this.id = textViewResourceId;
        this.name = name;
        this.context = context;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LayoutInflater vi;
        Message message = getItem(position);
        // Rows are recycled, so a passed-in view still shows the previous message's state.
        if (v == null) {
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(id, null);
        }

        TextView text1 = v.findViewById(R.id.text1);
        TextView text2 = v.findViewById(R.id.text2);
        TextView text3 = v.findViewById(R.id.text3);
        ImageView image = v.findViewById(R.id.image);


        LinearLayout linear = v.findViewById(R.id.list1);
       // These are reset on every call because a recycled row may still be right-aligned from an
       // own message, or show an earlier message's image or username.
       linear.setGravity(Gravity.LEFT);
       image.setImageDrawable(null);
       text3.setText("");

        // username must be non-null here, or the alignment check below throws.
        if (message != null) {

            text2.setText(message.date);
            text1.setText(message.message);



            // Own messages are aligned to the right
            if (message.username.equals(name) || message.me != null && message.me.equals("T")) {
                linear.setGravity(Gravity.RIGHT);
            }
            // A message with a path shows its file as an image. Only text messages, whose path
            // is null or empty, set the username label.
            if (message.path != null && !message.path.equals("")) {

                File imgFile = new  File(message.path);

                // A missing file leaves the image view empty.
                if(imgFile.exists()){


                    image.setImageURI(Uri.fromFile(imgFile));

                }


            } else {
                text3.setText(message.username);
            }

        }
        return v;

    }
}
