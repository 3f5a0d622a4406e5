/*
 * Dumps an object as a YAML block map through the custom representer, honouring ToYaml exclusions.
 */
package com.aerospike.connect.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.yaml.snakeyaml.Yaml;

public class YamlUtils {

    /**
     * Runtime retention is needed because the representer reads the annotation through reflection.
     */
    @Target({ElementType.TYPE})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ToYaml {
        String[] exclude() default {};
    }

    public static String dump(Object obj) {
        Yaml yaml = new Yaml(new AnnotatedPropertyRepresenter());
        return yaml.dumpAsMap(obj);
    }
}
