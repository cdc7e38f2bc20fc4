// Stand-in for a type that no served build holds; appendObjectToString only prints it.
package androidx.fragment.app

class K_2
