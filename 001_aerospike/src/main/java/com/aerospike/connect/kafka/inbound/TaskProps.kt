/*
 * Packs the inbound YAML config, a working directory and a comma-separated topic list into a
 * string map, and reads each value back out by the same private key; the getters return null for a
 * missing key.
 */
package com.aerospike.connect.kafka.inbound

class TaskProps {
    companion object {
        private const val CONFIG_TEXT_KEY = "inbound_config"
        private const val WORKING_DIRECTORY_KEY = "working_directory"
        private const val TOPICS_KEY = "topics"

        fun newProps(
            configYaml: String,
            workingDirectory: String,
            configTopics: String,
        ): Map<String, String> {
            return mapOf(
                CONFIG_TEXT_KEY to configYaml,
                WORKING_DIRECTORY_KEY to workingDirectory,
                TOPICS_KEY to configTopics,
            )
        }

        fun getConfigYaml(props: Map<String, String>): String? {
            return props[CONFIG_TEXT_KEY]
        }

        fun getWorkingDirectory(props: Map<String, String>): String? {
            return props[WORKING_DIRECTORY_KEY]
        }

        fun getTopics(props: Map<String, String>): List<String> {
            // Example: " a, b" gives [a, b]. A missing key gives an empty list, but an empty
            // string gives a single empty name.
            return props[TOPICS_KEY]?.split(",")?.map { it.trim() }
                ?: emptyList()
        }
    }
}
