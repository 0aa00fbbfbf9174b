// Stand-in for the wizard library (org.netbeans.api.wizard), which no registry serves: only the
// members the program calls, written from its callers.
package org.netbeans.api.wizard;

import java.util.Map;

/**
 * Told how a displayed wizard ended: finished with its settings map as the result, or cancelled.
 */
public interface WizardResultReceiver {

    void finished(Object result);

    void cancelled(Map settings);
}
