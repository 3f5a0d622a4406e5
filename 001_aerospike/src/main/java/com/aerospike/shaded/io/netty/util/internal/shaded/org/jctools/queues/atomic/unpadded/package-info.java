/**
 * Exports this shaded unpadded atomic queues package through OSGi bundle metadata.
 */
@Export
package com.aerospike.shaded.io.netty.util.internal.shaded.org.jctools.queues.atomic.unpadded;

import org.osgi.annotation.bundle.Export;
