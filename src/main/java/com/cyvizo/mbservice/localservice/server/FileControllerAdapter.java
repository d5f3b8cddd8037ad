/*
 * Registers two POST routes, saveFile and readFile, and binds each to a handler that calls one
 * shared FileController. Each route has its own path, method and CORS settings. The constructor
 * builds both mappings up front, and the framework then reads them through getMappingMap and
 * getHost. Each route accepts its path with and without a trailing slash.
 */
package com.cyvizo.mbservice.localservice.server;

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

public final class FileControllerAdapter extends MappingAdapter {
    /**
     * A single controller is created in the constructor and handed to both handlers, so any state
     * it holds is shared by both routes.
     */
    private FileController mHost;

    /**
     * LinkedHashMap keeps the routes in insertion order: saveFile first, then readFile.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<Mapping, RequestHandler>();

    public FileControllerAdapter() {
        mHost = new FileController();

        Mapping mapping;
        Path path;
        Method method;
        Addition addition;
        CrossOrigin crossOrigin;

        mapping = new Mapping();
        path = new Path();
        // Both spellings are registered so that "/saveFile" and "/saveFile/" reach the same
        // handler.
        path.addRule("/saveFile/");path.addRule("/saveFile");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        mapping.setMethod(method);
        addition = new Addition();
        // The save route allows any origin ("*") and lists no allowed or exposed headers. It
        // permits POST and GET, allows credentials and uses a max age of 1800.
        crossOrigin = new CrossOrigin();{
            String[] origins={"*"};
            crossOrigin.setOrigins(origins);
        }{
            String[] origins={};
            crossOrigin.setAllowedHeaders(origins);
        }{
            String[] origins={};
            crossOrigin.setExposedHeaders(origins);
        }{
            HttpMethod[] origins={HttpMethod.POST, HttpMethod.GET,};
            crossOrigin.setMethods(origins);
        }{
            boolean origins=true;
            crossOrigin.setAllowCredentials(origins);
        }{
            long origins=1800L;
            crossOrigin.setMaxAge(origins);
        }
        RequestHandler saveFileHandler = new FileControllerSaveFileHandler(mHost, mapping, addition, crossOrigin);

        mMappingMap.put(mapping, saveFileHandler);

        // New Mapping, Path, Method, Addition and CrossOrigin objects are built because the
        // previous Mapping is already a key in mMappingMap. Mutating it would alter the save
        // route's entry.
        mapping = new Mapping();
        path = new Path();
        path.addRule("/readFile");path.addRule("/readFile/");
        mapping.setPath(path);
        method = new Method();
        method.addRule("POST");
        mapping.setMethod(method);
        addition = new Addition();
        // Unlike the save route, the origins array here is empty; the other CORS values match.
        crossOrigin = new CrossOrigin();{
            String[] origins={};
            crossOrigin.setOrigins(origins);
        }{
            String[] origins={};
            crossOrigin.setAllowedHeaders(origins);
        }{
            String[] origins={};
            crossOrigin.setExposedHeaders(origins);
        }{
            HttpMethod[] origins={HttpMethod.POST, HttpMethod.GET,};
            crossOrigin.setMethods(origins);
        }{
            boolean origins=true;
            crossOrigin.setAllowCredentials(origins);
        }{
            long origins=1800L;
            crossOrigin.setMaxAge(origins);
        }
        RequestHandler readFileHandler = new FileControllerReadFileHandler(mHost, mapping, addition, crossOrigin);

        mMappingMap.put(mapping, readFileHandler);


    }

    /**
     * Returns the live map itself, holding both routes built in the constructor.
     */
    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected FileController getHost() {
        return mHost;
    }
}
