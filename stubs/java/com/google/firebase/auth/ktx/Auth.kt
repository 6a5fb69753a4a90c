// Stands in for Firebase Auth's ktx: `Firebase.auth` is the FirebaseAuth singleton.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth
    get() = FirebaseAuth.getInstance()
