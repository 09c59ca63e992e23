/*
 * Adds private fields to the YARN application description for an xgboost run: script, environment
 * and library paths, shell variables, a file list, a command and output values.
 */
package com.dravetor.nodesdk.executable;

import java.util.ArrayList;
import java.util.HashMap;

public class XgboostYarnApp extends YarnApp {
    private String jobName;

    private String xgboostTrainPy;
    private String xgboostEnv;
    private String libCxx;

    private HashMap<String,String> shellEnvs;

    private ArrayList<String> filelist;
    private String data;

    private String shellCommand;

    private String outputPath;
    private String nameFindMapIn;
    private String nameFindMapOut;
}
