/*
 * Part of the device that the start and the tests play: the print spooler. Robolectric's device
 * has no print service, so this shadow of PrintManager takes each job the app starts and keeps its
 * name and paper size, which the device then reports. Registered in robolectric.properties.
 */
package standin;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
    public static final List<String> JOBS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        JOBS.add(name + " (" + attributes.getMediaSize().getId() + ")");
        return null;
    }
}
