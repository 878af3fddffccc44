/*
 * Parses an advertisement JSON string into a token, a body, a list of controls, a list of forms
 * and a timestamp, and renders them back as JSON-like text. The constructor reads the top-level
 * keys in order and hands arrays to Control.getControls and Form.getForms. When "forms" is a
 * single object rather than an array, it is wrapped in a one-element list. The Form and Control
 * classes each build their own text in toString, and getJSON joins that text through the lists'
 * toString. @Expose marks the fields for Gson instances set to include only exposed fields.
 */
package dk.prirevel.danalock.keys.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Advertisment {
    @Expose
    protected String token;
    @Expose
    protected String body;
    @Expose
    protected List<Control> controls;
    @Expose
    protected List<Form> forms;
    @Expose
    protected long timestamp;

    /**
     * Any JSONException, such as a missing required key, is printed and swallowed. Fields read
     * before the failure stay set and later ones keep their defaults, so a missing "timestamp"
     * leaves it at 0.
     */
    public Advertisment(String token, String advAsJson) {
        try {
            JSONObject json = new JSONObject(advAsJson);
            this.token = json.getString("token");
            this.body = json.getString("body");
            this.controls = Control.getControls(json.getJSONArray("controls"));
            // optJSONArray gives null both when "forms" is absent and when it is not an array, so
            // only a real array reaches Form.getForms. An empty array yields an empty, non-null
            // list and skips the fallback.
            if (json.optJSONArray("forms") != null)
                this.forms = Form.getForms(json.getJSONArray("forms"));
            // Here "forms" is read as one object and wrapped in a list. If the key is missing,
            // getJSONObject throws, the catch runs and timestamp stays 0.
            if(this.forms == null)
            {
                this.forms = new ArrayList<>();
                this.forms.add(doSingleForms(json.getJSONObject("forms")));
            }
            this.timestamp = json.getLong("timestamp");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same "header" and "controls" keys that Form.getForms reads for each array element,
     * so both shapes give identical Form objects.
     */
    private Form doSingleForms(JSONObject form) throws JSONException{
        String h = form.getString("header");
        JSONArray ctrl = form.getJSONArray("controls");
        return new Form(h,ctrl);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<Control> getControls() {
        return controls;
    }

    public void setControls(List<Control> controls) {
        this.controls = controls;
    }

    public List<Form> getForms() {
        return forms;
    }

    public void setForms(List<Form> forms) {
        this.forms = forms;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Keys are left unquoted and token and body are inserted without escaping. Lists come from
     * List.toString, for example token "t1", body "b", two empty lists and timestamp 5 give
     * {token:"t1",body:"b",controls:[],forms:[],timestamp:5}.
     */
    public String getJSON() {
        return
            "{"+
                "token"+":\""+token+"\","+
                "body"+":\""+body+"\","+
                "controls"+":"+controls+","+
                "forms"+":"+forms+","+
                "timestamp"+":"+timestamp+
            "}";
    }

    @Override
    public String toString() {
        return "Advertisment: "+ getJSON();
    }

    public static class Form{
        /**
         * Renders as {header:"h",controls:[...]}, with each list element taken from
         * Control.toString.
         */
        @Override
        public String toString() {
                String str = "";
                str  += "header:\""+header+"\",";
                str  += "controls:"+controls;
                return "{"+str+"}";
        }
        /**
         * Logs the control array indented by two spaces before parsing it.
         */
        public Form(String head, JSONArray ctrl) throws JSONException {
            PCDebug.d("ctrl: "+ctrl.toString(2));
            this.header = head;
            this.controls = Control.getControls(ctrl);
        }
        @Expose
        protected String header;
        @Expose
        protected List<Control> controls;
        public String getHeader() {
            return header;
        }
        public void setHeader(String header) {
            this.header = header;
        }
        public List<Control> getControls() {
            return controls;
        }
        public void setControls(List<Control> controls) {
            this.controls = controls;
        }

        /**
         * Each element must be an object with "header" and "controls". The first element lacking
         * either key throws, and no partial list is returned.
         */
        public static List<Form> getForms(JSONArray forms) throws JSONException {
            List<Form> fs = new ArrayList<>();
            for(int i=0;i<forms.length();i++){
                JSONObject form = forms.getJSONObject(i);
                String h = form.getString("header");
                JSONArray ctrl = form.getJSONArray("controls");
                fs.add(new Form(h,ctrl));
            }
            return fs;
        }

    }
    public static class Control {
        @Expose
        protected String type;
        @Expose
        protected String id;
        @Expose
        protected String caption;
        @Expose
        protected String posttext;
        @Expose
        protected String value;
        @Expose
        protected Map<String,String> options;

        /**
         * "type", "id" and "caption" are required and throw JSONException when absent. "value" and
         * "options" are read only when "posttext" is absent.
         */
        public Control(JSONObject jso) throws JSONException {
            PCDebug.d("jso: "+ jso.toString(2));
            this.type = jso.getString("type");
            this.id = jso.getString("id");
            this.caption = jso.getString("caption");
            // If a posttext is defined, no other fields are read.
            if (jso.has("posttext")) {
                this.posttext = jso.getString("posttext");
            } else {
                if (jso.has("value")) {
                    this.value = jso.getString("value");
                }
                if (jso.has("options")) {
                    // Options are copied key by key into a HashMap, so their JSON order is not
                    // kept.
                    options = new HashMap<>();
                    JSONObject obj = jso.getJSONObject("options");
                    for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
                        String k = iter.next();
                        options.put(k, obj.getString(k));
                    }
                }
            }
        }

        /**
         * Mirrors the constructor: a non-empty posttext is shown alone, otherwise value and
         * options. The counter adds a comma after every option but the last, so {a:"1",b:"2"}
         * prints as options:{a:"1",b:"2"} in HashMap order. An empty posttext from JSON prints
         * neither part, since value and options were never read.
         */
        @Override
        public String toString() {
            String str = "";
            str += "type:\"" + type + "\",";
            str += "id:\"" + id + "\",";
            str += "caption:\"" + caption + "\"";
            if(posttext!=null && !posttext.isEmpty()){
                str += ",posttext:\""+posttext+"\"";
            }else{
                if(value!=null)
                    str += ",value:\""+value+"\"";
                if(options!=null){
                    str += ",options:{";
                    int i = 0;
                    for (String s :options.keySet()) {
                        str += s + ":\""+ options.get(s)+"\"";
                        i++;
                        str += (i < options.size() ? "," : "");
                    }
                    str+="}";
                }
            }
            return "{"+str+"}";
        }

        public String getType() {
            return type;
        }
        public void setType(String type) {
            this.type = type;
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getCaption() {
            return caption;
        }
        public void setCaption(String caption) {
            this.caption = caption;
        }
        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }
        public Map<String,String> getOptions() {
            return options;
        }
        public void setOptions(Map<String,String> options) {
            this.options = options;
        }
        public String getPosttext() {
            return posttext;
        }
        public void setPosttext(String posttext) {
            this.posttext = posttext;
        }
        /**
         * Each element is cast straight to JSONObject, so a non-object element raises
         * ClassCastException rather than JSONException.
         */
        public static List<Control> getControls(JSONArray ctrls) throws JSONException {
            List<Control> c = new ArrayList<>();
            for(int i=0;i<ctrls.length();i++){
                c.add(new Control((JSONObject) ctrls.get(i)));
            }
            return c;
        }
    }

}
