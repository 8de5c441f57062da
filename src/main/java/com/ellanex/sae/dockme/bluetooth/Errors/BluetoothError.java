/*
 * Base error carrying a numeric code and a message; marshal writes both into the given map under
 * the keys code and message. It extends java.lang.Error, so it is unchecked.
 */
package com.ellanex.sae.dockme.bluetooth.Errors;

import com.ellanex.sae.dockme.models.ResolvableObject;

import java.util.HashMap;

public class BluetoothError extends Error implements ResolvableObject {
  private final int mCode;
  private final String mMessage;

  public BluetoothError(int code, String message) {
    super();
    mCode = code;
    mMessage = message;
  }

  @Override
  public String getMessage() {
    return mMessage;
  }

  @Override
  public void marshal(HashMap<String, Object> resultObject) {
    resultObject.put("code", Integer.valueOf(mCode));
    resultObject.put("message", mMessage);
  }
}
