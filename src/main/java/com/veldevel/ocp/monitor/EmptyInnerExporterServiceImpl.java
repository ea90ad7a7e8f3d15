/*
 * Supplies an InnerExporterService whose collect method returns immediately without doing
 * anything.
 */
package com.veldevel.ocp.monitor;

public class EmptyInnerExporterServiceImpl implements InnerExporterService {

    @Override
    public void collect() {

    }

}
