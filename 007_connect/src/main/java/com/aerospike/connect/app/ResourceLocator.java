/*
 * Resolves the first existing resource among a list of candidate locations through the Spring
 * application context.
 */
package com.aerospike.connect.app;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class ResourceLocator {
	private static final Logger logger = LogManager.getLogger();

    @Autowired
    private ApplicationContext context;

    /**
     * Returns null when no candidate exists, which includes an empty list. For example,
     * ["missing.properties, classpath:producer.properties"] is split into two candidates, and the
     * classpath one is returned if it exists.
     */
    public Resource findResource(List<String> locations) {
    	locations = split(locations, ",");
    	logger.debug("Looking up resource: {}", locations);
		for (String location : locations) {
			// Entries are trimmed only here, so spaces left around commas by split still appear in
			// the debug log above.
			location = location.trim();
	    	Resource resource = context.getResource(location);
	    	logger.trace("Checking {}", resource.getDescription());
			if (resource.exists()) {
				logger.debug("Found {}", resource.getDescription());
				return resource;
			}
		}

		return null;
	}

    private List<String> split(List<String> locations, String regex) {
    	return locations.stream()
        		.flatMap(str -> Arrays.stream(str.split(regex)))
        		.collect(Collectors.toList());
	}
}
