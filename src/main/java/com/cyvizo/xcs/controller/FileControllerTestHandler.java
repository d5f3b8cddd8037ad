/*
 * Serves the test route by passing the request to the shared controller's test method and wrapping
 * the result in an ObjectView. It reads no query parameters, so no parameter check can reject the
 * request. It gathers the same request context, message converter, multipart view and body as the
 * other handlers. The body is fetched only when the HTTP method allows one.
 */
package com.cyvizo.xcs.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

/**
 * The proxy of annotated mapping.
 */
public final class FileControllerTestHandler extends MappingHandler {

    /**
     * Held as Object and cast to FileController when test is called, so the adapter must pass a
     * FileController.
     */
    private Object mHost;

    public FileControllerTestHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String httpPath = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object messageConverterObj = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = null;
        if (messageConverterObj != null && messageConverterObj instanceof MessageConverter) {
            messageConverter = (MessageConverter) messageConverterObj;
        }
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }
        RequestBody requestBody = null;
        // This route is registered for GET only, and requestBody is filled only when the method
        // reports that a body is allowed.
        if (httpMethod.allowBody()) {
            requestBody = request.getBody();
        }

        getPathVariable(httpPath);

        // Only the request is passed on, so test receives neither the response nor any parsed
        // parameter.
        Object result = ((FileController) mHost).test(request);
        return new ObjectView(true, result);
    }

}
