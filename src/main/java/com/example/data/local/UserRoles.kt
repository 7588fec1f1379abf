/*
 * String constants for the role values stored in UserEntity.role.
 */
package com.example.data.local

object UserRoles {
    const val PROFESSOR = "PROFESSOR"
    const val ADMINISTRADOR = "ADMINISTRADOR"
    const val INTERCESSOR = "INTERCESSOR"
    const val SUPERADMIN = "SUPERADMIN"
}
