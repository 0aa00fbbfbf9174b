/*
 * Stand-in for JStarBurn's com.rocketdivision.jstarburn.JStarBurnCallBack: what the burner reports
 * while it works. progressCallback types: 0 write, 1 verify, 3 erase.
 */
package com.rocketdivision.jstarburn;

public interface JStarBurnCallBack {

    void progressCallback(int callbackType, int percent, int value);

    void sizeCallback(long sizeInBytes);

    void closeSessionCallback(boolean closingBegin);

    void fileCallback(String filename);
}
