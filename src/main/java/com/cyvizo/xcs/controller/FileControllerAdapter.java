/*
 * Registers three HTTP routes with the AndServer framework, all backed by one FileController
 * instance. The save-file and read-file routes accept POST, GET and OPTIONS, and the test route
 * accepts only GET. Each route pairs a Mapping of path and method rules with its own handler, an
 * empty Addition and CrossOrigin settings that allow credentials with an 1800-second max age. The
 * framework reads the routes through getMappingMap and the controller through getHost. Every
 * handler receives the same mHost, so any state the controller keeps is shared across all routes.
 */
package com.cyvizo.xcs.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;
import com.yanzhenjie.andserver.http.HttpMethod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The adapter class of the annotated mapping.
 */
public final class FileControllerAdapter extends MappingAdapter {

    /**
     * The single controller instance passed to every handler and returned by getHost.
     */
    private FileController mHost = new FileController();

    /**
     * LinkedHashMap keeps the routes in registration order (save, read, test) whenever the map is
     * iterated.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    public FileControllerAdapter() {
        Mapping mapping = new Mapping();
        Path path = new Path();
        // Both forms of the path are registered, so a request matches with or without the trailing
        // slash.
        path.addRule("/savefile/");
        path.addRule("/savefile");
        mapping.setPath(path);
        Method method = new Method();
        method.addRule("POST");
        method.addRule("GET");
        // OPTIONS is listed here together with POST and GET, matching the methods the CrossOrigin
        // entry below allows.
        method.addRule("OPTIONS");
        mapping.setMethod(method);

        Addition addition = new Addition();
        CrossOrigin crossOrigin = new CrossOrigin();
        crossOrigin.setOrigins(new String[]{});
        crossOrigin.setAllowedHeaders(new String[]{});
        crossOrigin.setExposedHeaders(new String[]{});
        crossOrigin.setMethods(new HttpMethod[]{ HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS });
        // Credentials are allowed, and the cross-origin max age is 1800 seconds (30 minutes).
        crossOrigin.setAllowCredentials(true);
        crossOrigin.setMaxAge(1800);

        // The handler receives the same Mapping that keys it in the map, so the key and the
        // handler describe one route.
        RequestHandler requestHandler = new FileControllerSaveXCSFileHandler(mHost, mapping, addition, crossOrigin);
        mMappingMap.put(mapping, requestHandler);
        Mapping mapping1 = new Mapping();
        Path path1 = new Path();
        path1.addRule("/readFile");
        path1.addRule("/readFile/");
        mapping1.setPath(path1);
        Method method1 = new Method();
        method1.addRule("POST");
        method1.addRule("GET");
        method1.addRule("OPTIONS");
        mapping1.setMethod(method1);

        Addition addition1 = new Addition();
        CrossOrigin crossOrigin1 = new CrossOrigin();
        crossOrigin1.setOrigins(new String[]{});
        crossOrigin1.setAllowedHeaders(new String[]{});
        crossOrigin1.setExposedHeaders(new String[]{});
        crossOrigin1.setMethods(new HttpMethod[]{ HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS });
        crossOrigin1.setAllowCredentials(true);
        crossOrigin1.setMaxAge(1800);

        RequestHandler requestHandler1 = new FileControllerReadFileHandler(mHost, mapping1, addition1, crossOrigin1);
        mMappingMap.put(mapping1, requestHandler1);
        Mapping mapping2 = new Mapping();
        Path path2 = new Path();
        path2.addRule("/test/");
        path2.addRule("/test");
        mapping2.setPath(path2);
        Method method2 = new Method();
        method2.addRule("GET");
        // The test route matches GET only, even though its CrossOrigin entry lists POST, GET and
        // OPTIONS.
        mapping2.setMethod(method2);

        Addition addition2 = new Addition();
        CrossOrigin crossOrigin2 = new CrossOrigin();
        crossOrigin2.setOrigins(new String[]{});
        crossOrigin2.setAllowedHeaders(new String[]{});
        crossOrigin2.setExposedHeaders(new String[]{});
        crossOrigin2.setMethods(new HttpMethod[]{ HttpMethod.POST,HttpMethod.GET,HttpMethod.OPTIONS });
        crossOrigin2.setAllowCredentials(true);
        crossOrigin2.setMaxAge(1800);

        RequestHandler requestHandler2 = new FileControllerTestHandler(mHost, mapping2, addition2, crossOrigin2);
        mMappingMap.put(mapping2, requestHandler2);
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        // Returns the live map rather than a copy.
        return mMappingMap;
    }

    @Override
    protected FileController getHost() {
        return mHost;
    }
}
