/*
 * Handles a readFile request by requiring a non-empty filePath query parameter, passing it to the
 * host controller's readFile and wrapping the returned object in an ObjectView. Context,
 * converter, multipart form and body are gathered first.
 */
package com.cyvizo.mbservice.localservice.server;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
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

import java.util.Map;

public final class FileControllerReadFileHandler extends MappingHandler {
    /**
     * Host given at construction; onHandle casts it to FileController, so a host of any other type
     * fails there with ClassCastException.
     */
    private Object mHost;

    public FileControllerReadFileHandler(Object host, Mapping mapping, Addition addition, CrossOrigin cross) {
        super(host, mapping, addition, cross);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object originConverter = request.getAttribute("http.message.converter");
        MessageConverter httpConverter = null;
        // The converter attribute is used only when it is a MessageConverter; otherwise
        // httpConverter stays null.
        if (originConverter != null && originConverter instanceof MessageConverter) {
            httpConverter = (MessageConverter) originConverter;
        }
        MultipartRequest multipartRequest = null;
        if (request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }
        RequestBody body = null;
        // The body is read only for methods whose allowBody() is true; otherwise it stays null.
        if (method.allowBody()) {
            body = request.getBody();
}
        Map<String, String> vars = getPathVariable(path);
        String param_filePath = request.getQuery("filePath");
        // A missing parameter (null) and an empty string both count as absent and throw
        // ParamMissingException naming filePath.
        if (TextUtils.isEmpty(param_filePath)) {
            throw new ParamMissingException("filePath");
        }
        String filePath;
        try {
            // valueOf on a non-null String returns the same text, so filePath equals the query
            // value.
            filePath = String.valueOf(param_filePath);
        } catch (Throwable throwable) {
            throw new ParamValidateException(throwable);
        }
        
        Object result = ((FileController) mHost).readFile(filePath);
        
        // The controller's result, which may be any object, is wrapped with the view's first flag
        // set to true.
        return new ObjectView(true, result);
    }
}
