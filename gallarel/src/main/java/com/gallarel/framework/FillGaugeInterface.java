/*
 * Declares the fill-gauge operations other code uses: binding a project and its file, recomputing
 * its size, and reading the level and its critical and restrict limits.
 */
package com.gallarel.framework;

import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;

import java.io.File;

public abstract interface FillGaugeInterface{

    public int getGaugeLevel();

    public int countActivePages(ProjectComponent component);

    public int calcVideoSize();

    public void calcProjectSize();

    public int getRestrictLevel();

    public void setGaugeProject(Project proj, File pFile);

    public void setPopMenu(Project proj);

    public void setGaugeLevel(int level);

    public int getCriticalLevel();
}
