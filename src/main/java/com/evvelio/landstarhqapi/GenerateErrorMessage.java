/*
 * Reduces a server error object to one JSON object with the keys Message, errorCode, messageType
 * and severity. It first joins the texts of the "nonPropertyMessages" array; if that yields no
 * text, it tries a fixed list of field keys in order and stops at the first one present. Five keys
 * (returnTime, deviceID, phoneNumber, devicePushToken, clientAppVersion) are then checked with no
 * such guard and override anything found earlier. Any parsing failure makes the method return an
 * empty JSONObject.
 */
package com.evvelio.landstarhqapi;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenerateErrorMessage {

    public JSONObject generateObject(JSONObject errorObject){
        try {
            JSONObject singleObject = new JSONObject();
            // Holds the message whose "code" becomes errorCode; if no key matches it stays empty,
            // getString("code") throws, and an empty object is returned.
            JSONObject errorMesg = new JSONObject();
            String Message = "";
            String messageType = "";
            String severity = "";


            /*
             *   Generate error message
             *   Separate each error message with \n character
             * */
            Log.e("Error Messages: ",String.valueOf(errorObject));

            if (errorObject.has("nonPropertyMessages")) {
                JSONArray tmpMessage = errorObject.getJSONArray("nonPropertyMessages");
                // Starting at -1 lets the first message always set messageType; the strict
                // comparison keeps the first message with the highest severity, e.g. severities 2,
                // 5, 5 give "5" with the second message's type.
                int tmpMax = -1;

                for (int i = 0; i < tmpMessage.length(); ++i) {
                    JSONObject o = tmpMessage.getJSONObject(i);
                    // the last message also supplies the error code
                    errorMesg = o;
                    // Newlines go only between messages, so three texts become "A\nB\nC".
                    if (i > 0) {
                        Message += "\n";
                    }
                    Message += o.getString("text");
                    if (tmpMax < o.getInt("severity")) {
                        tmpMax = o.getInt("severity");
                        messageType = o.getString("messageType");
                    }
                }

                // An empty array leaves Message "" and severity "-1", so the fallback keys below
                // still run and may replace both.
                severity = String.valueOf(tmpMax);
            }

            // Each fallback runs only while no text has been found, so the order of these blocks
            // sets their priority.
            if (Message.equals("")) {

                if (errorObject.has("customerResourcePercentFull1")) {
                    // The value is read as a string and parsed as JSON; text that does not parse,
                    // or lacks text, messageType or severity, ends in the catch block.
                    errorMesg = new JSONObject(errorObject.getString("customerResourcePercentFull1"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    // Severity is copied as the string given, unlike the array cases, which build
                    // it from an integer.
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("customerResourcePercentFull2")) {
                    errorMesg = new JSONObject(errorObject.getString("customerResourcePercentFull2"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("customerResourcePercentFull3")) {
                    errorMesg = new JSONObject(errorObject.getString("customerResourcePercentFull3"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }



            if (Message.equals("")) {
                if (errorObject.has("customerResource1")) {
                    errorMesg = new JSONObject(errorObject.getString("customerResource1"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("customerResource2")) {
                    errorMesg = new JSONObject(errorObject.getString("customerResource2"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("customerResource3")) {
                    errorMesg = new JSONObject(errorObject.getString("customerResource3"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }


            if (Message.equals("")) {
                if (errorObject.has("statusUpdateTimestamp")) {
                    errorMesg = new JSONObject(errorObject.getString("statusUpdateTimestamp"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("eventTimestamp")) {
                    errorMesg = new JSONObject(errorObject.getString("eventTimestamp"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }



            if (Message.equals("")) {
                if (errorObject.has("enteredComment")) {
                    errorMesg = new JSONObject(errorObject.getString("enteredComment"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("references")) {
                    JSONArray tmpMessage = errorObject.getJSONArray("references");
                    int tmpMax = -1;
                    // Reset so the type comes only from the highest-severity reference.
                    messageType = "";

                    for (int i = 0; i < tmpMessage.length(); ++i) {
                        JSONObject o = tmpMessage.getJSONObject(i);
                        // the last reference also supplies the error code
                        errorMesg = o;
                        // Unlike nonPropertyMessages, every reference text gets a trailing
                        // newline, e.g. "A\nB\n".
                        Message += o.getString("text") + "\n";
                        if (tmpMax < o.getInt("severity")) {
                            tmpMax = o.getInt("severity");
                            messageType = o.getString("messageType");
                        }
                    }

                    severity = String.valueOf(tmpMax);
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("statusUpdateCity")) {
                    errorMesg = new JSONObject(errorObject.getString("statusUpdateCity"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("signedFor")) {
                    errorMesg = new JSONObject(errorObject.getString("signedFor"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("stopPieces")) {
                    errorMesg = new JSONObject(errorObject.getString("stopPieces"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            if (Message.equals("")) {
                if (errorObject.has("stopWeight")) {
                    errorMesg = new JSONObject(errorObject.getString("stopWeight"));
                    Message = errorMesg.getString("text");
                    messageType = errorMesg.getString("messageType");
                    severity = errorMesg.getString("severity");
                }
            }

            // No empty-message check from here on: each present key replaces the result so far,
            // and when several are present the last one, clientAppVersion, wins.
            if (errorObject.has("returnTime")) {
                // This key is read as a nested JSON object rather than parsed from a string value.
                errorMesg = errorObject.getJSONObject("returnTime");
                Message = errorMesg.getString("text");
                messageType = errorMesg.getString("messageType");
                severity = errorMesg.getString("severity");
            }

            if (errorObject.has("deviceID")) {
                errorMesg = new JSONObject(errorObject.getString("deviceID"));
                Message = errorMesg.getString("text");
                messageType = errorMesg.getString("messageType");
                severity = errorMesg.getString("severity");
            }

            if (errorObject.has("phoneNumber")) {
                errorMesg = new JSONObject(errorObject.getString("phoneNumber"));
                Message = errorMesg.getString("text");
                messageType = errorMesg.getString("messageType");
                severity = errorMesg.getString("severity");
            }

            if (errorObject.has("devicePushToken")) {
                errorMesg = new JSONObject(errorObject.getString("devicePushToken"));
                Message = errorMesg.getString("text");
                messageType = errorMesg.getString("messageType");
                severity = errorMesg.getString("severity");
            }

            if (errorObject.has("clientAppVersion")) {
                errorMesg = new JSONObject(errorObject.getString("clientAppVersion"));
                Message = errorMesg.getString("text");
                messageType = errorMesg.getString("messageType");
                severity = errorMesg.getString("severity");
            }


            singleObject.put("Message", Message);
            // For the array cases this is the code of the last element, not of the
            // highest-severity one.
            singleObject.put("errorCode",errorMesg.getString("code"));
            singleObject.put("messageType", messageType);
            singleObject.put("severity", severity);

            return singleObject;

        } catch (Exception e) {
            e.printStackTrace();
            // Callers receive an object with none of the four keys.
            return new JSONObject();
        }
    }
}
