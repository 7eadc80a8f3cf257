// Stand-in: a library object that lang.util.LanguageUtils allocates and discards.
package profile

class ProfileBuffer
