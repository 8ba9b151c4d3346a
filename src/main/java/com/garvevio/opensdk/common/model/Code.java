/*
 * The only status HttpResponse.isSuccess accepts as success.
 */
package com.garvevio.opensdk.common.model;

public class Code {
    public static final int SUCCESS_CODE = 200;
}
