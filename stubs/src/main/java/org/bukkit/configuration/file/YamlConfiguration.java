// Part of the stand-in for the Minecraft server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    /** The file's values; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // A missing file gives an empty configuration with no message here, whereas Bukkit still
        // tries to read it and logs the failure.
        if (!file.isFile()) return config;
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    /** Replaces every value with those of the YAML text. */
    public void loadFromString(String contents) {
        // Unreadable YAML or a top level that is not a map throws an unchecked exception here,
        // where Bukkit throws the checked InvalidConfigurationException.
        Object root = yaml().load(contents);
        if (root != null && !(root instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        clearAll();
        if (root != null) putAll((Map<?, ?>) root);
    }

    public String saveToString() {
        String dump = yaml().dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }

    /** Writes the values as block-style YAML, making the parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
