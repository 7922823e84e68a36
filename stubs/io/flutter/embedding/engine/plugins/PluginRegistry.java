// Stand-in for the Flutter engine: the plugins attached to one engine, at most one per class.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /** Attaches plugin to the engine (and to the activity, if it is ActivityAware and one is attached). */
    void add(FlutterPlugin plugin);

    boolean has(Class<? extends FlutterPlugin> pluginClass);

    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);

    /** Detaches the plugin of that class (from the activity first, then from the engine). */
    void remove(Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
