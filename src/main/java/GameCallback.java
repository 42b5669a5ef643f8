public interface GameCallback {
}
