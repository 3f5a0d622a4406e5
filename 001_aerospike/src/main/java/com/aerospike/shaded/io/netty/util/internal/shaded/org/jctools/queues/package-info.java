/**
 * Exports this shaded queues package to other bundles through OSGi metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.queues;

import org.osgi.annotation.bundle.Export;
