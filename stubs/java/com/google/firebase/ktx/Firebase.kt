// Stands in for Firebase's ktx entry point: the receiver of Firebase.auth / Firebase.messaging.
package com.google.firebase.ktx

object Firebase
