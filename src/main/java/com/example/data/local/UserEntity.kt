package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "licenca_users")
data class UserEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val email: String,
    val login: String? = null,
    val name: String,
    val role: String, // "PROFESSOR", "ADMINISTRADOR", "INTERCESSOR", "SUPERADMIN"
    val passwordHash: String,
    val permissionsJson: String = "{}", // JSON map of permissions
    
    val isBlocked: Boolean = false,
    val mustChangePassword: Boolean = true,
    
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncStatus: String = "PENDING_CREATE"
)
