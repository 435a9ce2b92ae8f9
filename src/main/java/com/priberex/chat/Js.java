/*
 * Builds the JSON text messages the chat sends between devices. Each static method creates a new
 * JSONObject, sets an "action" key naming the request or event, adds that action's fields and
 * returns the serialized string. The methods share no state, so they can be called in any order.
 * Outgoing chat text uses action "write" with "to" set to user or room, and incoming text mirrors
 * it with "read" and "from".
 */
package com.priberex.chat;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Js {


    static public String firstconnection(String name) {
        JSONObject js = new JSONObject();
        // A JSONException from put is caught here and in every method below, so the returned text
        // holds whichever keys were set before the failure.
        try {
            js.put("action", "firstconnection");
            js.put("name", name);

        } catch (JSONException e) {

        }
        return js.toString();
    }

    static public String getuserlist() {
        JSONObject js = new JSONObject();
        try {
            js.put("action", "getuserlist");
        } catch (JSONException e) {

        }
        return js.toString();
    }

    /**
     * The action value is "share", not the method's name, and the receiving side matches on that
     * value.
     */
    static public String sharephoto(String name,String type) {
        JSONObject js = new JSONObject();
        try {
            js.put("action", "share");
            js.put("type",type);
            js.put("name",name);

        } catch (JSONException e) {

        }
        return js.toString();
    }

    static public String getroomlist() {
        JSONObject js = new JSONObject();
        try {
            js.put("action", "getroomlist");
        } catch (JSONException e) {

        }
        return js.toString();
    }


    /**
     * The room's name goes under "roomname", and the password is paired with it as Room.isconnect
     * checks both.
     */
    static public String connect(String name, String password) {
        JSONObject js = new JSONObject();
        try {
            js.put("action", "connect");
            js.put("roomname", name);
            js.put("password", password);
        } catch (JSONException e) {

        }
        return js.toString();
    }


    /**
     * A private write carries only the recipient and the text, with no sender field.
     */
    static public String privatemess(String username, String message) {
        JSONObject js = new JSONObject();

        try {

            js.put("action","write");
            js.put("to", "user");
            js.put("user", username);
            js.put("message", message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    /**
     * A room write also carries the sender's username, which the user variant lacks.
     */
    static public String publicmess(String roomname, String message, String username) {
        JSONObject js = new JSONObject();

        try {
            js.put("action","write");
            js.put("to", "room");
            js.put("room", roomname);
            js.put("message", message);
            js.put("username", username);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }

    /**
     * No keys are set, so the result is the text of an empty object.
     */
    static public String successsharing(){
        JSONObject js = new JSONObject();


        return js.toString();
    }
    /**
     * The port is put as an int, so it serializes as a JSON number rather than a quoted string.
     */
    static public String getphoto(int port,String name,String type,String roomname){
        JSONObject js = new JSONObject();

        try {
            js.put("action","getphoto");
            js.put("port",port);
            js.put("name", name);
            js.put("type", type);
            js.put("roomname", roomname);

        } catch (JSONException e) {
            e.printStackTrace();
        }




        return js.toString();
    }
    static public String userlist(Set<String> arr){
        JSONObject js = new JSONObject();

        try {
            js.put("action","userlist");
            // The Set is put as it is, while roomlist copies its set into a list first.
            js.put("userlist", arr);

        } catch (JSONException e) {
            e.printStackTrace();
        }




        return js.toString();
    }
    static public String getting(int port){
        JSONObject js = new JSONObject();

        try {
            js.put("action","getting");
            js.put("port",port);
        } catch (JSONException e) {

        }


        return js.toString();
    }

    static public String roomlist(Set<String> arr){
        JSONObject js = new JSONObject();

        try {
            js.put("action","roomlist");
            // Copies the names into an ArrayList in the set's iteration order before putting them.
            ArrayList<String> names = new ArrayList<String>();
            for(String name: arr){

                names.add(name);
            }
            js.put("roomlist", names);

        } catch (JSONException e) {
            e.printStackTrace();
        }




        return js.toString();
    }


   static public String newuser(String name){
       JSONObject js = new JSONObject();

       try {
           js.put("action","newuser");
           js.put("newuser", name);

       } catch (JSONException e) {
           e.printStackTrace();
       }




        return js.toString();
    }


    /**
     * Mirror of privatemess for the reading side, with "from" set to user and the sender under
     * "username".
     */
    static public String getmessageu(String username,String message){
        JSONObject js = new JSONObject();

        try {
            js.put("action","read");
            js.put("from","user");
            js.put("username",username);
            js.put("message", message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    static public String sendlog(String info){
        JSONObject js = new JSONObject();

        try {
            js.put("action","log");
            js.put("log", info);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    /**
     * The room goes under "roomname" here, while publicmess uses the key "room".
     */
    static public String getmessager(String roomname,String message,String username){
        JSONObject js = new JSONObject();

        try {
            js.put("action","read");
            js.put("from","room");
            js.put("roomname", roomname);
            js.put("message", message);
            js.put("username",username);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    static public String addroom(String name,String password){
        JSONObject js = new JSONObject();

        try {
            js.put("action","addroom");
            // Spaces become underscores, so "my room" is sent as "my_room"; removeroom, connect
            // and the error methods send names unchanged.
            js.put("roomname", name.replace(" ","_"));
            js.put("password", password);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    static public String removeroom(String name){
        JSONObject js = new JSONObject();

        try {
            js.put("action","removeroom");
            js.put("roomname", name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    /**
     * Reports a failed room creation by echoing the room name.
     */
    static public String errorcreating(String name){
        JSONObject js = new JSONObject();

        try {
            js.put("action","errorcreating");
            js.put("roomname", name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
    static public String errorremoving(String name){
        JSONObject js = new JSONObject();

        try {
            js.put("action","errorremoving");
            js.put("roomname", name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js.toString();
    }
}
