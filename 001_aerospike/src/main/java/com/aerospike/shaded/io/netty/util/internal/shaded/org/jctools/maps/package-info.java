/**
 * Exports this shaded maps package to other bundles through the OSGi metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.maps;

import org.osgi.annotation.bundle.Export;
