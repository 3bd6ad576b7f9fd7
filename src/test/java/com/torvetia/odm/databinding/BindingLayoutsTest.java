package com.torvetia.odm.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.viewbinding.ViewBinding;

import com.torvetia.odm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each view binding inflates its layout: a view that the binding needs and the layout lacks, or
 * holds as another type, fails it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BindingLayoutsTest {
    private final String name;

    public BindingLayoutsTest(String name) {
        this.name = name;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> bindings() {
        File dir = new File(BindingLayoutsTest.class.getResource("/com/torvetia/odm/databinding/ActionBarBinding.class").getPath())
                .getParentFile();
        List<Object[]> names = new ArrayList<>();
        for (String file : dir.list()) {
            if (file.endsWith("Binding.class")) {
                names.add(new Object[]{file.substring(0, file.length() - ".class".length())});
            }
        }
        assertTrue(names.size() >= 36);
        return names;
    }

    @Test
    public void inflatesItsLayout() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        ViewBinding binding = (ViewBinding) Class.forName("com.torvetia.odm.databinding." + name)
                .getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
        assertNotNull(binding.getRoot());
    }
}
