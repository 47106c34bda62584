// Stand-in for Firebase Remote Config, whose server can't be reached from here. Its server is a
// properties file named by the system property "remoteconfig.server": fetchAndActivate reads it
// and activates its values, and fails when the property is unset or the file can't be read.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public final class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;

    private Properties activated = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        // Ignores the settings, so the fetch timeout has no effect, unlike in Firebase.
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate()
    {
        String server = System.getProperty("remoteconfig.server");
        if (server == null)
            return Tasks.forException(new IOException("No remote config server set"));

        Properties fetched = new Properties();
        try (Reader reader = new FileReader(server))
        {
            fetched.load(reader);
        }
        catch (IOException e)
        {
            return Tasks.forException(e);
        }
        activated = fetched;
        return Tasks.forResult(true);
    }

    public String getString(String key)
    {
        return activated.getProperty(key, "");
    }
}
