/**
 * Exports this shaded unpadded queues package through the OSGi bundle metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.queues.unpadded;

import org.osgi.annotation.bundle.Export;
