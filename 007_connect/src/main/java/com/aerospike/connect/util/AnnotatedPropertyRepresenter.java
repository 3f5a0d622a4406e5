/*
 * Customises SnakeYAML output: Duration values are written as plain strings, and classes annotated
 * with ToYaml lose the properties named in its exclude list.
 */
package com.aerospike.connect.util;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;

public class AnnotatedPropertyRepresenter extends Representer {

    public AnnotatedPropertyRepresenter() {
        super();
        // Duration.toString gives ISO-8601 text, so ten seconds is written as PT10S.
        this.representers.put(Duration.class, new RepresentAsString());
    }

    private class RepresentAsString implements Represent {
        public Node representData(Object data) {
            return representScalar(Tag.STR, data.toString());
        }
    }

    @Override
    protected Set<Property> getProperties(Class<? extends Object> type) {

        Set<Property> properties = super.getProperties(type);
        YamlUtils.ToYaml toYaml = type.getAnnotation(YamlUtils.ToYaml.class);
        // Classes without the annotation keep every property.
        if ( toYaml == null ) {
            return properties;
        }

        return filterProperties(properties, toYaml.exclude());
    }

    private Set<Property> filterProperties(Set<Property> props, String[] exclude) {

        Set<String> excluded = new TreeSet<>(Arrays.asList(exclude));
        // A TreeSet orders the kept properties by Property's natural ordering; names are matched
        // exactly, so an exclude entry that names no property has no effect.
        Set<Property> filtered = new TreeSet<>();

        for ( Property p : props ) {
            if ( ! excluded.contains(p.getName()) ) {
                filtered.add(p);
            }
        }

        return filtered;
    }
}
