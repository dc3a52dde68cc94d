/*
 * Runs the Windows tasklist command and scans its output for lines that mention PCTOOL.exe. The
 * first match is accepted. A second match throws PctoolException, so the check passes only while a
 * single such process is listed.
 */
package com.prirarix.pctool.home.service;

import com.prirarix.pctool.common.exception.PctoolException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DetectionService {
    private void checkStarted() throws IOException,PctoolException{
        Process proc = Runtime.getRuntime().exec("tasklist");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        boolean start = false;
        while ((line = bufferedReader.readLine())!= null){
            if (line.contains("PCTOOL.exe")) {
                // The first match only sets the flag; the throw happens on a later match.
                if(start)
                    throw new PctoolException("PCTOOL已经启动，请不要重复启动");
                start = true;
            }
        }

    }
}
