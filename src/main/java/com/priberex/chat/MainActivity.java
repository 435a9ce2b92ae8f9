/*
 * Start screen that stores the user's name in the private preferences file "saves" and opens the
 * server or client screen only once a nonempty name is stored. One click listener serves all three
 * buttons and picks the action by view id. Both navigation buttons read the name back from
 * preferences on each click, so text typed but not saved with the set button does not count.
 */
package com.priberex.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity
{
    Button server;
    Button client;
    Button set;
    EditText edittext;
    SharedPreferences sharedPreferences;

    /**
     * Key under which the name is kept, also used to fill the field when the screen is created.
     */
    final String SAVED_TEXT = "name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        server = findViewById(R.id.server);
        client = findViewById(R.id.client);
        edittext = findViewById(R.id.name);
        set = findViewById(R.id.setname);
        edittext.setText(loadData(SAVED_TEXT));


        View.OnClickListener oclBtnOk = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()){

                    case R.id.server:
                        // An absent key loads as an empty string, so a user who never saved a name
                        // gets the error toast.
                        if(!loadData(SAVED_TEXT).equals("")) {
                            Intent intent = new Intent(MainActivity.this, Server_Activity.class);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(
                                                R.string.error_name),
                                        Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.client:

                        if(!loadData(SAVED_TEXT).equals("")) {
                            Intent intent2 = new Intent(MainActivity.this, Server_Choose.class);
                            startActivity(intent2);
                        }
                        else
                        {
                         Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_name) ,Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.setname:
                          // An empty field is saved as an empty name, which both navigation
                          // buttons treat as no name.
                          String name = edittext.getText().toString();
                        saveData(SAVED_TEXT, name);
                        // The field is locked after saving, so the stored name cannot be edited
                        // again on this screen.
                        edittext.setEnabled (false);
                        break;
                }

            }
        };
        set.setOnClickListener(oclBtnOk);
        server.setOnClickListener(oclBtnOk);
        client.setOnClickListener(oclBtnOk);


    }
    void saveData(String key, String s) {
        // commit writes the value before returning, so the next loadData call sees it.
        sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putString(key, s);
        ed.commit();

    }
    String loadData(String key) {
        sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
        // A missing key yields an empty string, never null, so callers can call equals on the
        // result.
        return sharedPreferences.getString(key, "");
    }

}
