package com.gallarel.framework.ui.ccControls;

import com.gallarel.model.ProjectComponent;

/**
 * Common interface of the cc Controls packages
 */
public interface ccControlsInterface {
    // set the current page when navigating through the project
    void setCurrentPage(ProjectComponent pc);
}
