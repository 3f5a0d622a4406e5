/*
 * Delegates every Session call to the wrapped session, keeping sessionConnectionContainer.
 */
package com.aerospike.connect.jms.connection

import javax.jms.Session

class SessionContainer(
  session: Session,
  val sessionConnectionContainer: SessionConnectionContainer
) : Session by session
