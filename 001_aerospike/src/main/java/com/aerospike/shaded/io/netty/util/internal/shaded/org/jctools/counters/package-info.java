/**
 * Exports this shaded counters package to other bundles through the OSGi metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.counters;

import org.osgi.annotation.bundle.Export;
