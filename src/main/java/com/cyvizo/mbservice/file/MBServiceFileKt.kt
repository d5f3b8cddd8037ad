package com.cyvizo.mbservice.file

const val PROJECT_SAVE_DIRECTORY = "projects"
