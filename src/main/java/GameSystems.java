public final class GameSystems {
    static AnimationPlayer physics;
    static AnimationPlayer audio;
    static AnimationPlayer input;
    static AnimationPlayer network;
    static Behavior[] actors;

    public static final void updateAll(int dt) {
        physics.update(dt);
        audio.update(dt);
        input.update(dt);
    }
}
