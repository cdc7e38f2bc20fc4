/*
 * A stateless class; distinct instances compare unequal, because equals is identity.
 */
package holder

class Holder
