/**
 * Exports this shaded util package to other bundles through OSGi metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.util;

import org.osgi.annotation.bundle.Export;
