package com.garderex.viccomscan.db

/**
 * Кидається мутуючими діями [Counting], коли ревізія не в статусі `in_progress`.
 */
class AuditLockedException : Exception("Ревізію завершено або вона недоступна для змін")
