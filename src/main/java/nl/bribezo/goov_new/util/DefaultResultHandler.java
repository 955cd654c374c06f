/*
 * Handles results by discarding them. A stream result is only closed, and a void success does
 * nothing. Errors, including a failure to close the stream, are logged as warnings under the tag
 * given at construction.
 */
package nl.bribezo.goov_new.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import nl.bribezo.protobufapi.httpconnector.IResultHandler;
import nl.bribezo.protobufapi.httpconnector.IVoidHandler;

public class DefaultResultHandler implements IResultHandler<InputStream>, IVoidHandler
    {
        protected String tag;
        public DefaultResultHandler(String tag) {
            this.tag = tag;
        }

        @Override
        public void onSuccess() {
            // NOOP
        }

        @Override
        public void onSuccess(InputStream result) {
            if(result != null)
            try {
                result.close();
            } catch (IOException e) {
                onError(e);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.w(tag, e);
        }
    }
