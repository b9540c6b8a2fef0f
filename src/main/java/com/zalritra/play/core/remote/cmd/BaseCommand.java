/*
 * Base for device commands: each instance takes a sequence number from a static counter shared by
 * all subclasses, and subclasses fill bodyBleString in encodeBody. sendByBLE gets the send cache
 * from the protocol, announces the command through willSendBleCmd, encodes head and body, and
 * appends the bytes to that cache, where they wait to be sent. The HTTP helpers post their work to
 * RemoteProcessor's main handler and report a JSONObject or an Error through IResponseDict. Static
 * helpers turn JSON into nested maps and lists.
 */
package com.zalritra.play.core.remote.cmd;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalritra.play.core.protocol.IResponseDict;
import com.zalritra.play.core.remote.RemoteProcessor;
import com.zalritra.play.global.DataWraper;
import com.zalritra.play.global.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class BaseCommand
{

    public static final String TAG = "BaseCommand";

    public String type;

    /**
     * With no cache this only logs; willSendBleCmd is then not called and nothing is encoded.
     */
    public void sendByBLE()
    {
        DataWraper sendDataCache =  mBaseCommandProtocol.currentSendingDataCache();

        if (sendDataCache == null)
        {
            LogUtil.i(TAG, "send By BLE null service, no data");

            return;
        }

        _sendByBLEOnly(sendDataCache);
    }

    private void _sendByBLEOnly(DataWraper sendDataCache)
    {
        // The protocol hears about the command before its bytes are built or queued.
        mBaseCommandProtocol.willSendBleCmd(this);

        _encode();

        LogUtil.i(TAG, "encodedBleBuffer = " + encodedBleBuffer.length);

        // Appends the encoded bytes to the cache; nothing is transmitted by this call.
        sendDataCache.append(encodedBleBuffer);
    }

    /**
     * Shared by every subclass; the constructor hands out its value and then increments it.
     */
    static int a_sequence_number = 0;


    public   Integer        sequence_number;

    public  String          bodyBleString;
    /**
     * Must set bodyBleString, since _encode calls getBytes on it and a null value throws.
     */
    public abstract void    encodeBody();

    private void              _encode()
    {
        encodeHead();
        encodeBody();

        // Uses the platform default charset, so newlines written by the body stay in the bytes.
        encodedBleBuffer = bodyBleString.getBytes();

        LogUtil.i(TAG, "bodyBleString = " + bodyBleString);

        // The replacement only affects the log text; encodedBleBuffer keeps the real newlines.
        String replacedStr = bodyBleString.replaceAll("\n", "<n>");

        LogUtil.i(TAG, "will send string = " + replacedStr);

    }

    public byte[] encodedBleBuffer = new byte[0];
    /**
     * Empty hook run before encodeBody; subclasses may override it.
     */
    public void encodeHead()
    {
    }

    public boolean isNotify = true;

    public IBleResponse iBleResponse;


    public Map  responseDict ;


    /**
     * Returns immediately; the request is built when the main handler runs the posted Runnable.
     */
    public void sendByHttp(final String method,   final String remoteAddress, final Map headerParams,  final Map bodyParams, final IResponseDict iResponseDict)
    {
        RemoteProcessor.getInstance().mainHandler.post(new Runnable() {
            @Override
           public void run()
        {
         _sendByHttp( method, remoteAddress,  headerParams, bodyParams, iResponseDict);
        }
        });
    }

    /**
     * A body that is not JSON reaches the callback as a null object with a null error.
     */
    private void _onSuccess(int statusCode, Header[] headers, byte[] binaryData, IResponseDict iResponseDict)
    {
        final String responseString = new String(binaryData);
        JSONObject jsonObject = null;

        try
        {
            jsonObject = new JSONObject(responseString);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if(iResponseDict != null)
        {
            LogUtil.i(TAG, "on success 001");

            iResponseDict.didGetResponseJson(jsonObject, null);

            LogUtil.i(TAG, "on success 002");
        }
    }

    /**
     * The received Throwable is only logged; the callback always gets a new Error without a cause.
     */
    private void _onFailure(int statusCode, Header[] headers, byte[] binaryData,final  Throwable error, IResponseDict iResponseDict)
    {
        if (binaryData != null)
        {
            String responseString = new String(binaryData);
            LogUtil.i(TAG, "on failure 000 " + responseString);
        }

        if(iResponseDict != null)
        {
            LogUtil.i(TAG, "on failure 001 " + error);
            iResponseDict.didGetResponseJson(null, new Error());
            LogUtil.i(TAG, "on failure 002");
        }
    }


    private void _sendByHttp(final String method,   final String remoteAddress, final Map headerParams,  final Map bodyParams, final IResponseDict iResponseDict)
    {

        AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();

        // Keys and values are cast to String, so any other type throws ClassCastException.
        if(headerParams != null)
        {
            Iterator iterator = headerParams.keySet().iterator();

            while (iterator.hasNext())
            {
                Object key = iterator.next();
                mAsyncHttpClient.addHeader((String)key, (String) headerParams.get(key));
            }
        }

        Map tmpBodyParams;

        // A null body becomes an empty map so RequestParams always gets one.
        if(bodyParams == null)
        {
            tmpBodyParams = new HashMap();
        }
        else
        {
            tmpBodyParams = bodyParams;
        }

        RequestParams requestBodyParams = new RequestParams(tmpBodyParams);
        // Compared ignoring case; any method other than post, such as "PUT", is sent as GET, and a
        // null method throws.
        if("post".equals(method.toLowerCase()))
        {

            mAsyncHttpClient.post(remoteAddress, requestBodyParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
                {
                    _onSuccess(statusCode, headers, binaryData, iResponseDict);
                }

                @Override
                public void  onFailure(int statusCode, Header[] headers, byte[] binaryData,final  Throwable error)
                {
                    _onFailure(statusCode, headers, binaryData, error, iResponseDict);
                }
            });
        }
        else
        {
            mAsyncHttpClient.get(remoteAddress, requestBodyParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
                {
                    _onSuccess(statusCode, headers, binaryData, iResponseDict);
                }

                @Override
                public void  onFailure(int statusCode, Header[] headers, byte[] binaryData,final  Throwable error)
                {
                    _onFailure(statusCode, headers, binaryData, error, iResponseDict);
                }
            });
        }

    }



    /**
     * Returns at once; the upload is built when the main handler runs the posted Runnable.
     */
    public void sendFileByHttpPost(final String remoteAddress, final Map params, final Map files, final IResponseDict iResponseDict)
    {
        RemoteProcessor.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                _sendFileByHttpPost(remoteAddress, params, files, iResponseDict);
            }
        });
    }

    private void _sendFileByHttpPost(String remoteAddress,  Map params, Map files, final IResponseDict iResponseDict)
    {
        new AsyncHttpClient();

        RequestParams requestBodyParams = new RequestParams();

        try
        {
            // Each entry maps a form field name to the text content for that field's file.
            if(files != null)
            {
                Iterator iterator = files.keySet().iterator();

                while (iterator.hasNext())
                {
                    Object keyObj = iterator.next();
                    String key = (String) keyObj;
                    String value = (String) files.get(key);

                    // each file content is uploaded from a temporary xml file
                    File temp = File.createTempFile("project", ".xml");
                    // The file is only marked for deletion when the virtual machine exits; it is
                    // not removed after the upload.
                    temp.deleteOnExit();

                    BufferedWriter out;
                    out = new BufferedWriter(new FileWriter(temp));
                    try
                    {
                        out.write(value);
                    }
                    finally
                    {
                        // Closed in finally so the writer is released even when the write fails.
                        out.close();
                    }

                    requestBodyParams.put(key, temp);
                }
            }



        } catch (IOException e)

        {
            // Any IOException aborts the whole upload before a request is made and reports an
            // Error wrapping it.
            e.printStackTrace();
            if(iResponseDict != null)
            {
                iResponseDict.didGetResponseJson(null, new Error(e));
            }
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(
                remoteAddress,
                requestBodyParams,
          new AsyncHttpResponseHandler()
          {
              @Override
              public void onSuccess(int i, Header[] headers, byte[] bytes)
              {
                  String responStr = new String(bytes);

                  LogUtil.i(TAG, "file response str = " + responStr);

                  Map result = new HashMap();

                  final String responseString = new String(bytes);
                  JSONObject jsonObject = null;

                  try
                  {
                      jsonObject = new JSONObject(responseString);
                      result = jsonToMap(jsonObject);
                  }
                  catch (Exception e1)
                  {
                      LogUtil.i(TAG, "" + e1);
                  }

                  if(iResponseDict != null)
                  {
                      // The object is null when the response is not valid JSON.
                      iResponseDict.didGetResponseJson(jsonObject, null);
                  }
              }

              @Override
              public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                  if(iResponseDict != null)
                  {
                      iResponseDict.didGetResponseJson(null, new Error());
                  }
              }
          }
        );
    }

    /**
     * Null input, input that is not a JSONObject, or a failed conversion gives an empty map.
     */
    public static Map<String, Object> jsonToMap(Object json)
    {
        Map<String, Object> retMap = new HashMap<String, Object>();

        Map<String, Object> result = new HashMap();

        if(json == null)
        {
            return result;
        }

        if(json instanceof JSONObject)
        {
            JSONObject jsonObject = (JSONObject) json;
            try
            {
                if (jsonObject != JSONObject.NULL)
                {
                    retMap = toMap(jsonObject);
                }
            } catch (Exception e2)
            {

                return new HashMap();
            }
        }

        return retMap;
    }

    /**
     * Recursive: arrays become lists and nested objects become maps, so {"a":[1,{"b":2}]} gives
     * {a=[1, {b=2}]}; other values, including JSONObject.NULL, are kept as they are.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException
    {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext())
        {
            String key = keysItr.next();

            Object value = object.get(key);

            if(value instanceof JSONArray)
            {
                value = toList((JSONArray) value);
            }

            else if(value instanceof  JSONObject)
            {
                value = toMap((JSONObject) value);

                if(value == null)
                {
                    value = "";
                }
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and converts nested arrays and objects the same way toMap does.
     */
    public static List<Object> toList(JSONArray array) throws JSONException
    {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++)
        {
            Object value = array.get(i);
            if(value instanceof JSONArray)
            {
                value = toList((JSONArray) value);
            }

            else if(value instanceof  JSONObject)
            {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Supplies the send cache and the pre-send notice used by sendByBLE.
     */
    public interface BaseCommandProtocol
    {
        DataWraper currentSendingDataCache();
        void  willSendBleCmd(BaseCommand bleCommand);
        AsyncHttpClient getAsyncHttpClient();
    }
    public BaseCommandProtocol mBaseCommandProtocol;

    /**
     * Private, so each command goes through the public constructor and gets a protocol and a
     * sequence number.
     */
    private BaseCommand()
    {

    }

    public BaseCommand(BaseCommandProtocol baseCommandProtocol)
    {
        mBaseCommandProtocol = baseCommandProtocol;

        if(a_sequence_number > 60000)
        {
            a_sequence_number = 0;
        }

        // Numbers run from 0 to 60000: the instance that gets 60000 leaves the counter at 60001,
        // and the next constructor resets it so that instance gets 0.
        sequence_number =  a_sequence_number ++;
    }
}
