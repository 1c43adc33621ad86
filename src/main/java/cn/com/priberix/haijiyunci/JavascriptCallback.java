/*
 * Runs a named JavaScript function in the Cocos2d-x script engine from Java by building a call
 * expression of the form name(args) and evaluating it on the GL thread. Every public call variant
 * goes through evaluate, which logs the code and posts it to the activity's GL thread. Java
 * callers on any thread therefore return immediately and never see script errors. The nested
 * ArgumentBuilder produces a comma-separated JavaScript argument list, which callers pass to
 * callWithString; Utils uses this pair to report permission results back to script.
 */
package cn.com.priberix.haijiyunci;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class JavascriptCallback {
    /**
     * Must be a Cocos2dxActivity at the time a call is made, because evaluate casts it to reach
     * runOnGLThread.
     */
    private Context context;
    private String callbackName;

    public JavascriptCallback(Context context, String callbackName) {
        this.context = context;
        this.callbackName = callbackName;
    }

    /**
     * The code is posted rather than run directly because evalString has to execute on the GL
     * thread; any exception there is logged and dropped, so the caller gets no failure signal.
     */
    private void evaluate(final String code) {
        Log.i("SDKJavascriptCallback", "Eval Javascript code: " + code);
        ((Cocos2dxActivity)this.context).runOnGLThread(new Runnable() {
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(code);
                } catch (Exception e) {
                    Log.e("SDKJavascriptCallback", e.toString());
                    e.printStackTrace();
                }

            }
        });
    }

    public void call() {
        this.evaluate(this.callbackName + "()");
    }

    public void callWithMap(Map args) {
        // The map becomes a JSON object literal, so for a map holding a=1 the evaluated code is
        // name({"a":1}).
        JSONObject jsonObject = new JSONObject(args);
        this.evaluate(String.format("%s(%s)", this.callbackName, jsonObject));
    }

    public void callWithString(String content) {
        // The content is spliced in verbatim, so it must already be valid JavaScript argument
        // text, such as the output of ArgumentBuilder.build.
        this.evaluate(String.format("%s(%s)", this.callbackName, content));
    }

    /**
     * Accumulates top-level arguments separated by a comma and a space; for example addInt(3),
     * then addList of one element a, then addString x builds the text 3, ["a"], "x".
     */
    public static class ArgumentBuilder {
        private StringBuilder builder = new StringBuilder();

        public ArgumentBuilder() {
        }

        // Escapes a value for use inside a double-quoted JavaScript string literal
        private static String escape(String value) {
            // quote returns the value wrapped in double quotes with special characters escaped;
            // dropping the first and last character leaves only the escaped body, which callers
            // wrap in their own quotes.
            String quoted = JSONObject.quote(value);
            return quoted.substring(1, quoted.length() - 1);
        }

        /**
         * Used only for list elements, so it adds no separator. Numbers and booleans are written
         * bare, enums as their ordinal number, and any other object as a quoted string of its
         * toString value.
         */
        private JavascriptCallback.ArgumentBuilder appendValue(Object value) {
            if (value == null) {
                this.builder.append("null");
            } else if (value instanceof Integer) {
                this.builder.append(((Integer)value).intValue());
            } else if (value instanceof Long) {
                this.builder.append(((Long)value).longValue());
            } else if (value instanceof Float) {
                this.builder.append(((Float)value).floatValue());
            } else if (value instanceof Double) {
                this.builder.append(((Double)value).doubleValue());
            } else if (value instanceof Boolean) {
                this.builder.append(((Boolean)value).booleanValue());
            } else if (value instanceof Enum) {
                this.builder.append(((Enum)value).ordinal());
            } else {
                this.builder.append('"').append(escape(String.valueOf(value))).append('"');
            }

            return this;
        }

        private JavascriptCallback.ArgumentBuilder appendSeparator() {
            // Only arguments after the first are preceded by a separator, so the first argument
            // added to an empty builder gets none.
            if (this.builder.length() > 0) {
                this.builder.append(", ");
            }

            return this;
        }

        public JavascriptCallback.ArgumentBuilder addInt(int value) {
            this.appendSeparator();
            this.builder.append(value);
            return this;
        }

        public JavascriptCallback.ArgumentBuilder addString(String value) {
            this.appendSeparator();
            this.builder.append('"');
            // A null value yields an empty quoted string, not the JavaScript null.
            if (value != null) {
                this.builder.append(escape(value));
            }

            this.builder.append('"');
            return this;
        }

        public JavascriptCallback.ArgumentBuilder addList(List values) {
            this.appendSeparator();
            this.builder.append('[');
            if (values != null) {
                Iterator iter = values.iterator();

                while(iter.hasNext()) {
                    Object value = iter.next();
                    this.appendValue(value);
                    // Elements are joined with a bare comma and there is no comma after the last
                    // one; a null or empty list produces [].
                    if (iter.hasNext()) {
                        this.builder.append(',');
                    }
                }
            }

            this.builder.append(']');
            return this;
        }

        public JavascriptCallback.ArgumentBuilder addJson(JSONObject jsonObj) {
            this.appendSeparator();
            if (jsonObj == null) {
                this.builder.append("null");
                return this;
            } else {
                this.builder.append(jsonObj);
                return this;
            }
        }

        public String build() {
            return this.builder.toString();
        }
    }
}
